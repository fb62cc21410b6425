package com.obrovio.ffmpeg;

import java.util.Locale;
import java.util.Map;

/**
 * One elementary stream of the playing source, as the decoder reports it: its media type and its
 * metadata ("language", for teletext also "type" and "page", each a comma-separated list).
 */
public class StreamInfo {
    public enum CodecType { UNKNOWN, VIDEO, AUDIO, DATA, SUBTITLE, ATTACHMENT }

    /**
     * ISO 639-2 bibliographic codes and their terminology twins, which Locale knows.
     */
    private static final String[] BIBLIOGRAPHIC = {"alb", "sqi", "arm", "hye", "baq", "eus", "bur", "mya",
            "chi", "zho", "cze", "ces", "dut", "nld", "fre", "fra", "geo", "kat", "ger", "deu", "gre", "ell",
            "ice", "isl", "mac", "mkd", "mao", "mri", "may", "msa", "per", "fas", "rum", "ron", "slo", "slk",
            "tib", "bod", "wel", "cym"};

    private CodecType mMediaType;
    private Map<String, String> mMetadata;

    public StreamInfo(CodecType mediaType, Map<String, String> metadata) {
        mMediaType = mediaType;
        mMetadata = metadata;
    }

    public CodecType getMediaType() {
        return mMediaType;
    }

    public Map<String, String> getMetadata() {
        return mMetadata;
    }

    /**
     * The locale of the stream's (first) language, or null.
     */
    public Locale getLanguage() {
        String language = mMetadata.get("language");
        return language == null ? null : getLanguage(language.split(",")[0]);
    }

    /**
     * The locale of an ISO 639-2 code ("deu", "ger", "eng", ...), or null when unknown.
     */
    public static Locale getLanguage(String iso639_2) {
        String code = iso639_2.trim().toLowerCase(Locale.US);
        for (int i = 0; i < BIBLIOGRAPHIC.length; i += 2) {
            if (BIBLIOGRAPHIC[i].equals(code))
                code = BIBLIOGRAPHIC[i + 1];
        }
        for (String language : Locale.getISOLanguages()) {
            Locale locale = new Locale(language);
            if (locale.getISO3Language().equals(code))
                return locale;
        }
        return null;
    }
}
