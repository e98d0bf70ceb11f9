// Stand-in for kotlinx.coroutines' FlowCollector.
package k5;

public interface b_2 {
}
