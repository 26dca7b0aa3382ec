/*
 * Persistent message text tied to one room and one user by many-to-one links, with a generated id.
 */
package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.ManyToOne

@Entity
class Message(var content: String, @ManyToOne var room: Room, @ManyToOne var user: User) {
    @Id
    @GeneratedValue
    var id: Int = 0
}
