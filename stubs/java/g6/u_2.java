// Stand-in for jsoup's internal NodeVisitor (head a, tail f).
package g6;

import e6.s_2;

public interface u_2 {
    void a(s_2 node, int depth);

    void f(s_2 node, int depth);
}
