// Stand-in for kotlinx.coroutines' CoroutineDispatcher.
package dispatch;

import coroutine.ContextElement;

public abstract class Dispatcher implements ContextElement {
}
