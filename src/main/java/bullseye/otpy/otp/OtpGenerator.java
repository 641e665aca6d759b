package bullseye.otpy.otp;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Makes the one-time code the respondent types back: the first two characters of the prefix (the
 * job id) followed by four random digits.
 */
public class OtpGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    public String generate(String prefix, String dial) {
        // Job id 105111127 gives 10 plus four digits 0000-9999, for example 100427. The prefix
        // needs at least two characters.
        return prefix.substring(0, 2) + String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
    }
}
