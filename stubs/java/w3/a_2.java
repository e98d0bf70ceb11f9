// Stand-in for a GMS parcel helper holder.
package w3;

public final class a_2 {
    public static Object a;
}
