// Stand-in for datatransport's CCT backend (a = decorate an event).
package u1;

import w1.h_2;

public class b_2 implements x1.e_2 {
    public h_2 a(h_2 event) {
        return event;
    }
}
