// Stand-in for jsoup's DataUtil: parses an input stream as HTML, charset from the document's meta tag.
package c6;

import java.io.IOException;
import java.nio.charset.Charset;

public final class a_2 {
    public static final Charset a = null;

    private a_2() {}

    public static v3.e_2 a(d6.a_2 input, f6.d0_2 parser) throws IOException {
        v3.e_2 call = new v3.e_2();
        call.j = input;
        call.document = org.jsoup.Jsoup.parse(input, null, "");
        return call;
    }

    public static e6.g_2 b(v3.e_2 call, f6.d0_2 parser) {
        return new e6.g_2(call.document);
    }
}
