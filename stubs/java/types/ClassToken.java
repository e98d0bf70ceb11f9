// Stand-in for a type token (Gson TypeToken-like) holding its raw class.
package types;

public class ClassToken {
    public Class<?> type;
}
