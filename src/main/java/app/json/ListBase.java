/*
 * Abstract base that extends ApiHelpers and adds no members.
 */
package app.json;

import app.prewarm.ApiHelpers;

public abstract class ListBase extends ApiHelpers {
}
