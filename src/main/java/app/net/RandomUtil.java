package app.net;

import java.util.Random;

public class RandomUtil {

	/**
	 * For positive max, returns 0 to max-1; a max of zero throws ArithmeticException.
	 */
	public static int randomInt(int max) {
		Random random = new Random(System.currentTimeMillis());
		return Math.abs(random.nextInt() % max);
	}

}
