/*
 * Checks web links and extracts a single http or https link from uploaded .url or .webloc shortcut
 * files. On any rejected input it returns null instead of throwing. shortcut checks the size, name
 * and MIME type, then decodes the bytes according to their byte-order mark. A webloc file is
 * parsed as a property list by plistURL; any other file is read for URL= lines in an
 * [InternetShortcut] section. Every candidate then goes through webURL, which rejects hidden
 * characters both raw and after percent-decoding, and checks the text with both URI and URL
 * parsing.
 */
package app.dalderen.accountcrypto

import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.net.IDN
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

object GlimSharedLinks {
    const val MAX_SHORTCUT_BYTES = 64 * 1024

    /**
     * Adds extra as a new line unless it is empty or already equals a whole line of text. The
     * joined result keeps only its first 4000 characters, so 3998 characters plus "\n" plus "abc"
     * keeps the newline and "a".
     */
    fun append(text: String, extra: String): String {
        if (extra.isEmpty() || text.lines().contains(extra)) return text
        return (if (text.isEmpty()) extra else "$text\n$extra").take(4000)
    }

    /**
     * Returns the trimmed text itself, not a normalized form, when every check passes. Any failed
     * require or parser exception lands in the catch and yields null.
     */
    fun webURL(raw: String): String? = try {
        val text = raw.trim()
        require(text.length in 1..4000)
        require(text.none { it.isWhitespace() || it in "\\<>\"`" })
        require(!hidden(text))
        // Percent-encoded hidden characters count too: "%E2%80%8B" decodes to U+200B and is
        // rejected. A malformed escape makes decoded throw, which also rejects the link.
        require(!hidden(decoded(text)))
        val parsed = URI(text)
        val scheme = parsed.scheme?.lowercase()
        require(scheme == "http" || scheme == "https")
        // Opaque forms, user-info such as "user@host", and an authority ending in an empty port
        // such as "host:" are refused.
        require(!parsed.isOpaque && parsed.rawUserInfo == null &&
            parsed.rawAuthority?.endsWith(':') != true)
        // URL can report a host when URI leaves it null, because URI treats the authority as
        // registry-based; the IDN check below covers that case.
        val url = URL(text)
        require(url.host.isNotEmpty())
        require(url.host.none { it in "#?@/\\" || it.isWhitespace() || it.isISOControl() })
        // URL reports -1 when no port is given. An explicit port must fall in 1..65535, so port 0
        // is refused.
        if (url.port != -1) require(url.port in 1..65535)
        if (parsed.host == null) require(IDN.toASCII(url.host, IDN.USE_STD3_ASCII_RULES).isNotEmpty())
        text
    } catch (e: Exception) {
        null
    }

    // Falls back to the second origin only when the default address is configured and unreachable.
    fun serverOrigin(base: String, reachable: (String) -> Boolean): String =
        if (base == "https://203.0.113.10" || base == "https://203.0.113.10/") {
            if (reachable("https://203.0.113.10")) base else "https://fallback.example"
        } else base

    /**
     * Returns one validated link or null. Every exception becomes null, whether from an oversized
     * file, a wrong name or type, undecodable bytes or XML errors.
     */
    fun shortcut(bytes: ByteArray, name: String, mime: String): String? {
        try {
            require(bytes.size <= MAX_SHORTCUT_BYTES && isShortcut(name, mime))
            val text = decode(bytes)
            // With name as the default, a name without a dot becomes its own extension. isShortcut
            // has already required .url or .webloc, so only "webloc" routes to the plist parser.
            val extension = name.substringAfterLast('.', name).lowercase()
            if (extension == "webloc") return plistURL(text)
            // A .url file whose whole content is already a valid link is accepted before any
            // section parsing.
            webURL(text)?.let { return it }
            val links = mutableListOf<String>()
            var shortcut = false
            for (line in text.lines()) {
                val value = line.trim()
                // Any bracketed header switches sections, so URL= lines are collected only inside
                // [InternetShortcut], matched case-insensitively.
                if (value.startsWith('[')) shortcut = value.equals("[InternetShortcut]", true)
                else if (shortcut && value.substringBefore('=').trim().equals("URL", true) &&
                    value.contains('=')) links.add(value.substringAfter('=').trim())
            }
            // Exactly one URL entry is required; two entries, even identical ones, or none give
            // null.
            return links.singleOrNull()?.let(::webURL)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * The extension and the MIME type must both be allowed. The MIME type is compared with
     * parameters such as "; charset=utf-8" stripped and case ignored.
     */
    private fun isShortcut(name: String, mime: String): Boolean {
        val allowed = setOf("application/octet-stream", "text/plain", "text/uri-list",
            "application/internet-shortcut", "application/x-url",
            "application/x-internet-shortcut", "application/x-mswinurl",
            "application/x-apple-webloc", "application/x-internet-location",
            "application/xml", "text/xml")
        val extensions = listOf("url", "webloc")
        return name.substringAfterLast('.', "").lowercase() in extensions &&
            mime.substringBefore(';').trim().lowercase() in allowed
    }

    private fun plistURL(text: String): String? {
        // Only the standard plist DOCTYPE is removed. Any other DOCTYPE or ENTITY declaration left
        // in the text fails the require below.
        val clean = text.replace(Regex("""<!DOCTYPE\s+plist\s+PUBLIC\s+"-//Apple//DTD PLIST 1.0//EN"\s+"http://www.apple.com/DTDs/PropertyList-1.0.dtd"\s*>"""), "")
        require(!clean.contains("<!DOCTYPE", true) && !clean.contains("<!ENTITY", true))
        val factory = DocumentBuilderFactory.newInstance().apply {
            isExpandEntityReferences = false
        }
        val document = factory.newDocumentBuilder().apply {
            // Any external entity lookup is answered with empty input instead of being loaded.
            setEntityResolver { _, _ -> InputSource(StringReader("")) }
            // Recoverable and fatal parse errors are both rethrown, so malformed XML ends in
            // shortcut's catch.
            setErrorHandler(object : DefaultHandler() {
                override fun error(exception: SAXParseException) {
                    throw exception
                }

                override fun fatalError(exception: SAXParseException) {
                    throw exception
                }
            })
        }.parse(InputSource(StringReader(clean)))
        val plist = document.documentElement
        require(plist.tagName == "plist")
        val roots = (0 until plist.childNodes.length).map { plist.childNodes.item(it) }
            .filter { it.nodeType == Node.ELEMENT_NODE }
        // The plist must hold exactly one element, a dict; text and comment nodes are ignored.
        require(roots.size == 1 && roots.first().nodeName == "dict")
        val entries = roots.first().childNodes
        val children = (0 until entries.length).map { entries.item(it) }
            .filter { it.nodeType == Node.ELEMENT_NODE }
        val urls = mutableListOf<String>()
        // Dict children alternate key and value, so an odd count or a non-key at an even position
        // is refused. Only the value after a key named exactly "URL" must be a string.
        require(children.size % 2 == 0)
        for (index in children.indices step 2) {
            require(children[index].nodeName == "key")
            if (children[index].textContent == "URL") {
                require(children[index + 1].nodeName == "string")
                urls.add(children[index + 1].textContent)
            }
        }
        return urls.singleOrNull()?.let(::webURL)
    }

    /**
     * Picks the charset from a byte-order mark and skips the mark. FF FE selects UTF-16LE and FE
     * FF selects UTF-16BE, each with a 2-byte skip. EF BB BF selects UTF-8 with a 3-byte skip, and
     * anything else is plain UTF-8. Invalid sequences throw rather than being replaced.
     */
    private fun decode(bytes: ByteArray): String {
        val little = bytes.size >= 2 && bytes[0] == 0xff.toByte() && bytes[1] == 0xfe.toByte()
        val big = bytes.size >= 2 && bytes[0] == 0xfe.toByte() && bytes[1] == 0xff.toByte()
        val utf8 = bytes.size >= 3 && bytes[0] == 0xef.toByte() &&
            bytes[1] == 0xbb.toByte() && bytes[2] == 0xbf.toByte()
        val charset = Charset.forName(when {
            little -> "UTF-16LE"
            big -> "UTF-16BE"
            else -> "UTF-8"
        })
        val offset = when {
            little || big -> 2
            utf8 -> 3
            else -> 0
        }
        return charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes, offset, bytes.size - offset))
            .toString()
    }

    /**
     * Percent-decodes into raw bytes and keeps literal runs as their UTF-8 bytes, then decodes the
     * whole as strict UTF-8. "%41%C3%A9" becomes "Aé", while "%zz" fails toInt(16) and "%FF" fails
     * the decoder.
     */
    private fun decoded(value: String): String {
        val bytes = ByteArrayOutputStream()
        var index = 0
        while (index < value.length) {
            if (value[index] == '%') {
                // A '%' needs two characters after it, so a trailing "%4" throws here.
                require(index + 2 < value.length)
                bytes.write(value.substring(index + 1, index + 3).toInt(16))
                index += 3
            } else {
                val next = value.indexOf('%', index).let { if (it < 0) value.length else it }
                bytes.write(value.substring(index, next).toByteArray(Charsets.UTF_8))
                index = next
            }
        }
        return Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes.toByteArray()))
            .toString()
    }

    // Control, zero-width, bidi and other invisible formatting characters.
    private fun hidden(value: String): Boolean = value.any { ch ->
        ch.code < 0x20 || ch.code in 0x7f..0x9f || ch.code in 0x200b..0x200f ||
            ch.code in 0x2028..0x2029 || ch.code in 0x202a..0x202e ||
            ch.code in 0x2060..0x206f || ch.code == 0xfeff
    }

}
