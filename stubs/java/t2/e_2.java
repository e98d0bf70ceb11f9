// Stand-in for a GMA network-log JSON writer interface.
package t2;

import android.util.JsonWriter;

import java.io.IOException;

public interface e_2 {
    void c(JsonWriter writer) throws IOException;
}
