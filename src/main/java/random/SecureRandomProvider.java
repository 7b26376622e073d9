/*
 * Supplies the calling thread's ThreadLocalRandom as the Random returned by a().
 */
package random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class SecureRandomProvider extends q1.a {
    @Override
    public final Random a() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random;
    }
}
