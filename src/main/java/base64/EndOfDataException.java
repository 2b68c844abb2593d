package base64;

import java.io.IOException;

/**
 * 数据在下一个原子开始前已读完
 */
public class EndOfDataException extends IOException {
}
