/*
 * Abstract base that extends RebalanceStore and adds no members.
 */
package app.json;

import app.trading.rebalance.RebalanceStore;

public abstract class StateBase extends RebalanceStore {
}
