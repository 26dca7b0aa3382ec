/*
 * Reads a whole multipart Part body as UTF-8 text, then closes its stream.
 */
package talnevo.services

import javax.servlet.http.Part

object PartDecoderService {
    fun toString(part: Part): String = part.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
}
