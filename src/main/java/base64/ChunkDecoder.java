/*
 * Decodes standard Base64 one atom per call: it skips leading line breaks, packs each character's
 * 6-bit alphabet index into bits and writes whole bytes; callers loop until EndOfDataException.
 */
package base64;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * 标准 Base64（RFC 4648）按原子解码
 */
public class ChunkDecoder {
	public static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * 读取下一个原子的 rem 个字符，写出其编码的 1 到 3 个字节；'=' 填充提前结束原子
	 */
	public void decodeAtom(PushbackInputStream in, OutputStream out, int rem) throws IOException {
		int c;
		// 跳过原子前的换行
		do {
			if ((c = in.read()) == -1) {
				throw new EndOfDataException();
			}
		} while (c == '\n' || c == '\r');
		in.unread(c);
		int bits = 0;
		int n = 0;
		for (int i = 0; i < rem && (c = in.read()) != -1; i++) {
			if (c == '=') {
				continue;
			}
			int v = ALPHABET.indexOf(c);
			if (v < 0) {
				throw new IOException("非法的 base64 字符：" + (char) c);
			}
			bits = bits << 6 | v;
			n++;
		}
		// n 个字符共 6n 位，去掉不足一字节的余位
		int bytes = n * 6 / 8;
		// Example: three data characters give 18 bits; 2 are dropped and 16 leave as two bytes,
		// high byte first.
		bits >>= n * 6 % 8;
		for (int k = bytes - 1; k >= 0; k--) {
			out.write(bits >> (8 * k));
		}
	}
}
