// Stand-in for the kd.bos platform's ErrorLevel.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError
}
