/*
 * Persistent channel with a generated id; users and rooms are inverse sides, so their links are
 * stored from User.channels and Room.channel.
 */
package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.OneToMany

@Entity
class Channel(@Id @GeneratedValue var id: Int, var link: String, var name: String) {
    @ManyToMany(mappedBy = "channels")
    var users: MutableSet<User> = HashSet()

    @OneToMany(mappedBy = "channel")
    var rooms: MutableList<Room> = ArrayList()
}
