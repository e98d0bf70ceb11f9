// Stand-in for a library's empty score group (SwitchFunction's factory case 23).
package scoring;

public final class ScoreGroup {
}
