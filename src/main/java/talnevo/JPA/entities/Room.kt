/*
 * Persistent room in at most one channel; its channel field owns the link that Channel.rooms
 * mirrors.
 */
package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.ManyToOne

@Entity
class Room(@Id @GeneratedValue var id: Int, var name: String, var type: Int) {
    @ManyToOne
    var channel: Channel? = null
}
