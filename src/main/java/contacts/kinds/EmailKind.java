/*
 * Maps email contact details between the Android contacts provider's Email type codes and
 * lowercase label words, and supplies the email MIME content type and the kind name "email".
 */
package contacts.kinds;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;

/** A {@link ContactDetailKind} that handles contact details of type {@link Email}. */
public final class EmailKind extends ContactDetailKind {
    public final String contentType;
    public final String kindName;

    public EmailKind() {
        contentType = "vnd.android.cursor.item/email_v2";
        kindName = "email";
    }

    @Override
    public final String getContentType() {
        return contentType;
    }

    @Override
    public final String getKindName() {
        return kindName;
    }

    @Override
    public final String getLabel(Cursor cursor) {
        // A label from the superclass takes priority; the numeric TYPE column is read only when
        // that label is null.
        String custom = super.getLabel(cursor);
        if (custom != null) {
            return custom;
        }
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no TYPE column.
        int type = cursor.getInt(cursor.getColumnIndexOrThrow(Email.TYPE));
        switch (type) {
            case Email.TYPE_HOME:
                return "home";
            case Email.TYPE_WORK:
                return "work";
            case Email.TYPE_OTHER:
                return "other";
            case Email.TYPE_MOBILE:
                return "mobile";
            default:
                // Codes other than the four handled ones, TYPE_CUSTOM included, read as "unknown".
                return "unknown";
        }
    }

    @Override
    public final int getTypeFromLabel(String type) {
        // Null, and any unmatched word including "unknown", maps to TYPE_CUSTOM, so a label read
        // by getLabel converts back to the same code only for home, work, other and mobile.
        if (type != null) {
            switch (type) {
                case "home":
                    return Email.TYPE_HOME;
                case "work":
                    return Email.TYPE_WORK;
                case "other":
                    return Email.TYPE_OTHER;
                case "mobile":
                    return Email.TYPE_MOBILE;
            }
        }
        // Default to TYPE_CUSTOM.
        return Email.TYPE_CUSTOM;
    }
}
