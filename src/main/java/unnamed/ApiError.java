/*
 * Carries only the code, which ODataClient always builds from NETWORK_ERROR.
 */
package unnamed;

/**
 * A request that got no reply. The code is numeric text, the handler code the screens show it with.
 */
public class ApiError {

    private final String code;

    public ApiError(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
