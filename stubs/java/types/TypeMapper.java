// Stands in for a Mobile Ads SDK type provider interface.
package types;

public interface TypeMapper {
    TypeInfo provideConfig(String name);
}
