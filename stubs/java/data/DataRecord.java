// Stand-in for a library's empty data record (SwitchFunction's factory case 15).
package data;

public final class DataRecord {
    public String label;
}
