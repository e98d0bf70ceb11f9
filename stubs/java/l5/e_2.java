// Stand-in for kotlinx.coroutines' SafeCollector (n = releaseIntercepted).
package l5;

import kotlin.coroutines.CoroutineContext;

public class e_2 implements k5.b_2 {
    public e_2(k5.b_2 collector, CoroutineContext context) {
    }

    public void n() {
    }
}
