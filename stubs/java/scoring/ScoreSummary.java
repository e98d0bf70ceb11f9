// Stand-in for a library's empty score summary (SwitchFunction's factory case 24).
package scoring;

public final class ScoreSummary {
}
