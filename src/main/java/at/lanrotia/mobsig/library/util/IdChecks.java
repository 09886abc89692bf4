/*
 * Checks whether a string matches one of two fixed identifier shapes, by length and by an ASCII
 * letter-or-digit rule for each position. IsReis and IsPers each accept exactly 8 or 9 characters
 * and test positions left to right, stopping at the first mismatch. The two private helpers decide
 * what counts as a letter or a digit.
 */
package at.lanrotia.mobsig.library.util;

public class IdChecks
{
    /**
     * Accepts one letter followed by 7 or 8 digits. For example, "A1234567" is true, while
     * "12345678" fails at the first character. A null argument throws NullPointerException from
     * length().
     */
    public static boolean IsReis(String reisenummer)
    {
        // check length, 8 or 9
        if (8 == reisenummer.length())
        {
            if (     IsLetter(reisenummer.charAt(0))
                    && IsNumber(reisenummer.charAt(1))
                    && IsNumber(reisenummer.charAt(2))
                    && IsNumber(reisenummer.charAt(3))
                    && IsNumber(reisenummer.charAt(4))
                    && IsNumber(reisenummer.charAt(5))
                    && IsNumber(reisenummer.charAt(6))
                    && IsNumber(reisenummer.charAt(7)))
                return true;
        }
        else if (9 == reisenummer.length())
        {
            if (     IsLetter(reisenummer.charAt(0))
                    && IsNumber(reisenummer.charAt(1))
                    && IsNumber(reisenummer.charAt(2))
                    && IsNumber(reisenummer.charAt(3))
                    && IsNumber(reisenummer.charAt(4))
                    && IsNumber(reisenummer.charAt(5))
                    && IsNumber(reisenummer.charAt(6))
                    && IsNumber(reisenummer.charAt(7))
                    && IsNumber(reisenummer.charAt(8)))
                return true;
        }
        return false;
    }

    /**
     * Length 8 must be all digits, e.g. "12345678". Length 9 must be two letters then seven
     * digits, e.g. "AB1234567". Other lengths, including the empty string, return false, and null
     * throws.
     */
    public static boolean IsPers(String personalausweisnummer)
    {
        // check length, 8 or 9
        if (personalausweisnummer.length() == 8)
        {
            if (     IsNumber(personalausweisnummer.charAt(0))
                    && IsNumber(personalausweisnummer.charAt(1))
                    && IsNumber(personalausweisnummer.charAt(2))
                    && IsNumber(personalausweisnummer.charAt(3))
                    && IsNumber(personalausweisnummer.charAt(4))
                    && IsNumber(personalausweisnummer.charAt(5))
                    && IsNumber(personalausweisnummer.charAt(6))
                    && IsNumber(personalausweisnummer.charAt(7)))
                return true;
        }
        else if (personalausweisnummer.length() == 9)
        {
            if (IsLetter(personalausweisnummer.charAt(0))
                    && IsLetter(personalausweisnummer.charAt(1))
                    && IsNumber(personalausweisnummer.charAt(2))
                    && IsNumber(personalausweisnummer.charAt(3))
                    && IsNumber(personalausweisnummer.charAt(4))
                    && IsNumber(personalausweisnummer.charAt(5))
                    && IsNumber(personalausweisnummer.charAt(6))
                    && IsNumber(personalausweisnummer.charAt(7))
                    && IsNumber(personalausweisnummer.charAt(8)))
                return true;
        }
        return false;
    }

    /**
     * Only the ASCII ranges count, so accented letters such as 'Ä' are rejected, unlike with
     * Character.isLetter.
     */
    private static boolean IsLetter(char c)
    {
        if (c >= 'A' && c <= 'Z')
        {
            return true;
        }
        else if (c >= 'a' && c <= 'z')
        {
            return true;
        }

        return false;
    }

    /**
     * Only '0' through '9' qualify, so other Unicode digits that Character.isDigit accepts are
     * rejected.
     */
    private static boolean IsNumber(char c)
    {
        if (c >= '0' && c <= '9')
        {
            return true;
        }

        return false;
    }
}
