// Stand-in for com.danikula.videocache.file.FileNameGenerator (AndroidVideoCache, which is not
// served here): names the cache file of a URL. See HttpProxyCacheServer in this folder.
package com.danikula.videocache.file;

public interface FileNameGenerator {
    String generate(String url);
}
