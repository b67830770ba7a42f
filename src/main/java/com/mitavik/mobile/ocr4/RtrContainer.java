package com.mitavik.mobile.ocr4;

/** A licence container read from its file. */
class RtrContainer {
    String ContainerId;

    /** False when the container has no id, or holds a token that does not parse; a new one holds none. */
    boolean ParseContainerData(RtrContainerData data) {
        if (data.ContainerId == null) {
            return false;
        }
        // The token is parsed only to check it; only the id is kept.
        if (data.XmlToken != null && !new RtrToken().ParseXmlToken(data.XmlToken)) {
            return false;
        }
        ContainerId = data.ContainerId;
        return true;
    }
}
