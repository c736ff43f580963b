package cn.elrotia.gaoshou.session;

import java.util.regex.Pattern;

/**
 * Checks of what the user types: mobile numbers, email addresses and plain numbers.
 */
public class PhoneValidator {
    // A mainland mobile number: 11 digits starting with 1 and 3-9.
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern NUMBER = Pattern.compile("^\\d+$");

    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public static boolean isNumber(String str) {
        return str != null && NUMBER.matcher(str).matches();
    }
}
