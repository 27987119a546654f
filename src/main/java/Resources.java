import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// The string table: one string a line of /strings.txt, in UTF-8
public final class Resources {

	public static String[]	strings;

	// read the string table
	public static final void load () throws IOException {
		final InputStream			in	= Resources.class.getResourceAsStream("/strings.txt");
		final ByteArrayOutputStream	out	= new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) out.write(b);
		in.close();
		final String text = new String(out.toByteArray(), "UTF-8");

		// one string a line, each line ending in '\n'
		int count = 0;
		for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1)) count++;
		strings = new String[count];
		for (int i = 0, start = 0; i < count; i++) {
			final int end = text.indexOf('\n', start);
			strings[i] = text.substring(start, end);
			start = end + 1;
		}
	}
}
