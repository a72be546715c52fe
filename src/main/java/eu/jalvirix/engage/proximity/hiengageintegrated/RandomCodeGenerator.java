/*
 * Builds a nine-character code from SecureRandom: three letters 'A' to 'Z' (offset 65) followed by
 * six digits '0' to '9' (offset 48), for example "QKT048213".
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import java.security.SecureRandom;

/**
 * Generate 3 random capital letters and 6 random numbers
 *
 *
 */

class RandomCodeGenerator {

    private SecureRandom random = new SecureRandom();

    String nextPromoCode() {

        String s = "";

        for (int i = 0; i < 3; i++) {

            System.out.println(s);
            s = s + (char) (random.nextInt(26) + 65);
        }

        for (int i = 0; i < 6; i++) {
            s = s + (char) (random.nextInt(10) + 48);
        }

        System.out.println(s);

        return s;
    }
}
