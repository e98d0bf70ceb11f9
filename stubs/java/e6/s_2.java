// Stand-in for jsoup's internal Node (as used by the text-collecting visitor).
package e6;

import java.util.ArrayList;
import java.util.List;

public abstract class s_2 {
    public s_2 h;
    public final List<s_2> l = new ArrayList<>();

    public s_2 h(int index) {
        return l.get(index);
    }

    public int i() {
        return l.size();
    }

    public s_2 r() {
        return null;
    }

    public void B() {
    }

    public boolean p(String name) {
        return false;
    }

    public String v() {
        return "";
    }
}
