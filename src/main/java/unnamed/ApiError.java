package unnamed;

/**
 * A request that got no reply. The code is numeric text, the handler code the screens show it with.
 */
public class ApiError {

    private final String code;
    private final String message;

    public ApiError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
