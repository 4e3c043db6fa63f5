package unnamed;

/**
 * Header fields of a reply; no caller reads them.
 */
public class ResponseHeaders {
}
