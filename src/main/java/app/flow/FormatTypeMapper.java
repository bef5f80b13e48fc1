/*
 * Maps a format type, given as a digit code or a lowercase name, to one of four enum values and to
 * integer flag bits. Static lookup tables filled once in the static block serve every instance,
 * and each instance holds only its current type. applyFlags merges that type's bits into an
 * existing flag word.
 */
package app.flow;

import java.util.HashMap;

public class FormatTypeMapper {
    public enum FormatType {
        Default,
        Email,
        Numeric,
        Phone
    };

    /**
     * The bits for each type, returned by getFlagBits.
     */
    private static final HashMap<FormatType, Integer> typeCodes = new HashMap<>();
    /**
     * Accepts both the digit strings "0" to "3" and the names, so "2" and "numeric" both give
     * Numeric.
     */
    private static final HashMap<String, FormatType> typeByName = new HashMap<>();
    private static final HashMap<FormatType, String> nameByType = new HashMap<>();

    private FormatType type = FormatType.Default;

    public FormatTypeMapper() {
    }

    public FormatTypeMapper(String typeName) {
        setType(typeName);
    }

    public static int getFlagMask() {
        return 12159;
    }

    // Clears previous bits and sets the appropriate bits for the current type.
    public int applyFlags(int flags) {
        // Bits outside the mask are kept. For example, with flags 0 and the Email type, (0 &
        // ~mask) | 33 gives 33.
        return ((flags & ~getFlagMask()) | getFlagBits());
    }

    public int getFlagBits() {
        Integer result = typeCodes.get(type);

        // Falls back to 0 for a type with no entry in the table.
        if (result == null) {
            result = 0;
        }

        return result;
    }

    public String getTypeName() {
        return nameByType.get(type);
    }

    public void setType(String typeName) {
        // The lookup is lowercased, so "EMAIL" works, but "phone" is not a key; only "telephone"
        // or "3" selects Phone.
        FormatType newType = typeByName.get(typeName.toLowerCase());

        this.type = newType;

        // Any unknown name leaves the type at Default, never null.
        if (this.type == null) {
            this.type = FormatType.Default;
        }
    }

    static {
        typeCodes.put(FormatType.Default, 1);
        typeCodes.put(FormatType.Email, 33);
        typeCodes.put(FormatType.Numeric, 2);
        typeCodes.put(FormatType.Phone, 3);

        typeByName.put("0", FormatType.Default);
        typeByName.put("1", FormatType.Email);
        typeByName.put("2", FormatType.Numeric);
        typeByName.put("3", FormatType.Phone);

        typeByName.put("default", FormatType.Default);
        typeByName.put("email", FormatType.Email);
        typeByName.put("numeric", FormatType.Numeric);
        typeByName.put("telephone", FormatType.Phone);

        nameByType.put(FormatType.Default, "default");
        nameByType.put(FormatType.Email, "email");
        nameByType.put(FormatType.Numeric, "numeric");
        nameByType.put(FormatType.Phone, "telephone");
    }
}
