// Stand-in for GMS BaseGmsClient (t = service interface).
package m3;

public abstract class e_2 {
    public abstract Object t();
}
