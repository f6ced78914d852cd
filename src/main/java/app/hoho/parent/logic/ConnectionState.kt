package app.hoho.parent.logic

/** 기기 연결 상태. */
enum class ConnectionState {
    /** 연결된 기기가 있음. */
    Online,
    /** 등록된 기기는 있으나 연결되지 않음. */
    Offline,
    /** 등록된 기기가 없음. */
    NoDevice
}
