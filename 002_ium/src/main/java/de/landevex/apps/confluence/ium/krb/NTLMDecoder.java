/*
 * Parses an NTLM Type 3 (AUTHENTICATE) message from an Authorization header into domain, user and
 * workstation strings. decodeAuthorizationHeader reads the fixed little-endian header in sequence:
 * signature, message type, six security-buffer descriptors via readSecurityBuffer, then flags.
 * Each SecurityBuffer then slices its string out of the raw bytes using the charset chosen by the
 * flags. Every structural problem surfaces as IllegalArgumentException.
 */
package de.landevex.apps.confluence.ium.krb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NTLMDecoder {

    private static final Logger LOG = LoggerFactory.getLogger(NTLMDecoder.class);
    public static final String NTLM = "NTLM ";

    // NTLM AUTHENTICATE message type
    private static final int MESSAGE_TYPE_AUTHENTICATE = 3;

    /**
     * Decode the Authorization header value (the part after "NTLM ")
     *
     * @param authorizationHeader e.g. "NTLM XXXXXXXXXXXXXXXX"
     * @return NTLMSecurityData with domain, username, workstation
     * @throws IllegalArgumentException if invalid NTLM Type 3 message
     */
    public static NTLMSecurityData decodeAuthorizationHeader(String authorizationHeader) {
        if (!authorizationHeader.startsWith(NTLM)) {
            throw new IllegalArgumentException("Not an NTLM Authorization header");
        }

        // Decode Base64 part
        byte[] ntlmMessage = Base64.getDecoder().decode(authorizationHeader.substring(NTLM.length()));
        ByteBuffer buffer = ByteBuffer.wrap(ntlmMessage).order(ByteOrder.LITTLE_ENDIAN);
        // 64 bytes covers the fixed header read below: 8 signature + 4 type + 6 descriptors × 8 +
        // 4 flags = 64. With this check, the sequential reads cannot run past the end of the
        // buffer.
        if (ntlmMessage.length < 64) {
            throw new IllegalArgumentException("Truncated NTLM message");
        }

        // Check signature ("NTLMSSP\0")
        byte[] signature = new byte[8];
        buffer.get(signature);
        String sig = new String(signature, StandardCharsets.US_ASCII);
        if (!"NTLMSSP\0".equals(sig)) {
            throw new IllegalArgumentException("Invalid NTLM signature");
        }

        // Check message type
        int messageType = buffer.getInt();
        if (LOG.isDebugEnabled()) {
            LOG.debug("NTLM Message Type: " + messageType);
        }
        if (messageType != MESSAGE_TYPE_AUTHENTICATE) {
            throw new IllegalArgumentException("Not an NTLM Type 3 (AUTHENTICATE) message");
        }

        // Read security buffers
        readSecurityBuffer(buffer); // LM response
        readSecurityBuffer(buffer); // NT response
        SecurityBuffer domainName = readSecurityBuffer(buffer);
        SecurityBuffer userName = readSecurityBuffer(buffer);
        SecurityBuffer workstation = readSecurityBuffer(buffer);
        readSecurityBuffer(buffer); // encrypted random session key
        int flags = buffer.getInt();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Flags: 0x" + Integer.toHexString(flags));
        }

        // Bit 0 of the flags selects UTF-16LE for all three strings; otherwise they are read as
        // ISO-8859-1.
        Charset charset = (flags & 0x00000001) != 0 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1;
        NTLMSecurityData securityData = new NTLMSecurityData(
                domainName.readString(ntlmMessage, charset),
                userName.readString(ntlmMessage, charset),
                workstation.readString(ntlmMessage, charset));
        return securityData;
    }

    /**
     * Each descriptor is 8 bytes: a 16-bit length read as unsigned (0 to 65535), a 16-bit
     * allocated size that is skipped, and a 32-bit offset from the start of the message. The
     * offset stays signed and is range-checked in readString.
     */
    private static SecurityBuffer readSecurityBuffer(ByteBuffer buffer) {
        int length = Short.toUnsignedInt(buffer.getShort());
        // allocated space, ignore
        buffer.getShort();
        int offset = buffer.getInt();
        return new SecurityBuffer(length, offset);
    }

    // Helper class to store a security buffer descriptor
    private static class SecurityBuffer {
        final int length;
        final int offset;

        SecurityBuffer(int length, int offset) {
            this.length = length;
            this.offset = offset;
        }

        String readString(byte[] source, Charset charset) {
            // An empty field needs no bounds check and yields "", never null.
            if (length == 0) {
                return "";
            }
            // Written as offset > source.length - length so that offset + length cannot overflow
            // int. For example, a 100-byte message with length 10 accepts offsets 0 to 90 and
            // rejects 91.
            if (offset < 0 || offset > source.length - length) {
                throw new IllegalArgumentException("Security buffer out of range");
            }
            return new String(source, offset, length, charset); // UTF-16LE when Unicode is negotiated, else OEM
        }
    }

}
