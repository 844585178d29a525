package ui;

/** The first four little-endian ints of a shader cache file. */
public final class ShaderCacheHeader {
    public final int magic;
    public final int version;
    public final int pipelineCount;
    public final int dataSize;

    public ShaderCacheHeader(int magic, int version, int pipelineCount, int dataSize) {
        this.magic = magic;
        this.version = version;
        this.pipelineCount = pipelineCount;
        this.dataSize = dataSize;
    }
}
