package biz.obroza.newwindtools.utils;

/**
 * Phone number checks.
 */
public class PhoneUtils {

    /**
     * A mainland mobile number: exactly 11 digits, starting with 1.
     */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }
}
