package v3;

/** A response split into three parts; what each holds depends on kind (15: body, cont-yn, next-key). */
public final class ApiResponse {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ApiResponse(int kind, Object first, Object second, Object third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
