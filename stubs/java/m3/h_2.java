// Stand-in for GMS GmsClient.
package m3;

public abstract class h_2 extends e_2 implements k3.c_2 {
}
