/*
 * Persistent user in table USERS, with login name, password and API key; it owns the many-to-many
 * link to channels.
 */
package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.Table

@Entity
@Table(name = "USERS")
class User(@Id @GeneratedValue var id: Int, var username: String, var password: String, var apikey: String) {
    @ManyToMany
    var channels: MutableSet<Channel> = HashSet()
}
