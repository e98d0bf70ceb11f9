// Stand-in for a library's empty statistics bucket (SwitchFunction's factory case 16).
package stats;

public final class StatsBucket {
}
