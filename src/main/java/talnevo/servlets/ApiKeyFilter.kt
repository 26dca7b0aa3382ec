package talnevo.servlets

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.annotation.WebFilter
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import talnevo.JPA.entities.User
import talnevo.utils.emf
import talnevo.utils.json
import talnevo.utils.writeJSON

/**
 * Sets the request attribute "user_id" to the id of the user whose API key is in
 * the header "Authorization: Bearer <token>", and refuses the requests that need
 * the caller (every channel request, PUT and DELETE on /user/:id) without a known key
 */
@WebFilter(servletNames = ["User", "Channel"])
class ApiKeyFilter : Filter {

    override fun init(filterConfig: FilterConfig) {}

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        val req = request as HttpServletRequest
        // No header or no "Bearer " gives a null token, which equals no apikey, so no user is
        // found.
        val token = Regex("Bearer (.*)").find(req.getHeader("Authorization") ?: "")?.groupValues?.get(1)

        val em = emf.createEntityManager()
        val user = em.createQuery("SELECT u FROM User u WHERE u.apikey = :token", User::class.java)
                .setParameter("token", token).resultList.firstOrNull()
        // Closed before the chain runs, so only the user's id is passed on, never the entity.
        em.close()

        if (user != null) {
            req.setAttribute("user_id", user.id)
        } else if (req.servletPath == "/channel" || req.method == "PUT" || req.method == "DELETE") {
            val res = response as HttpServletResponse
            res.status = 401
            return writeJSON(res, json(1, "Invalid API key"))
        }

        chain.doFilter(request, response)
    }

    override fun destroy() {}
}
