// Stand-in for the kd.bos platform's ErrorCode: a code and its message.
package kd.bos.exception;

public record ErrorCode(String code, String message) {
}
