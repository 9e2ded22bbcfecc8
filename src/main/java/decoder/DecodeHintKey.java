package decoder;

/**
 * 解码参数的键
 */
public enum DecodeHintKey {
    // 指定的字符集
    CHARACTER_SET,
    // 自动检测字符集
    autoDecodeCharset
}
