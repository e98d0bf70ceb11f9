// Stand-in for kotlinx.coroutines' Flow (f = collect).
package u;

public interface l_2 {
    void f(l5.e_2 collector);
}
