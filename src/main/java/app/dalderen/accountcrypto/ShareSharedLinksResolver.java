/*
 * SAX EntityResolver that passes each public and system id straight to
 * GlimSharedLinks.resolveEntity and returns its InputSource.
 */
package app.dalderen.accountcrypto;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class ShareSharedLinksResolver implements EntityResolver {
    @Override
    public final InputSource resolveEntity(final String s, final String s2) {
        return GlimSharedLinks.resolveEntity(s, s2);
    }
}
