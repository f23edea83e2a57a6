/*
 * Adds up each digit run in a duration string, reading the letter after the run as hours for H,
 * minutes for M and seconds otherwise, then returns milliseconds: "PT3M20S" gives 3*60+20 = 200 s,
 * so 200000.
 */
package unnamed;

public class DurationParser {

    public static int parseDurationMillis(char[] duration) {
        Integer total = 0;
        for (int i = 0; i < duration.length; i++) {
            if (Character.isDigit(duration[i])) {
                String buffer = "" + duration[i];
                for (i++; Character.isDigit(duration[i]); i++)
                    buffer += duration[i];

                int number = Integer.valueOf(buffer);
                if (duration[i] == 'H')
                    total += number * 60 * 60;
                else if (duration[i] == 'M')
                    total += number * 60;
                else
                    total += number;
            }
        }
        return total * 1000;
    }
}
