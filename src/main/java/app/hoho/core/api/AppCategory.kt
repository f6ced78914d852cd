package app.hoho.core.api

/**
 * 앱 카테고리. wire 값은 직렬화에 쓰이는 이름이다.
 */
enum class AppCategory(val wire: String) {
    GAME("game"),
    SNS("sns"),
    VIDEO("video"),
    STUDY("study"),
    OTHER("other");

    /**
     * A null or unknown value maps to OTHER, since no wire is null.
     */
    companion object {
        /** 일치하는 wire 값이 없으면 OTHER. */
        fun fromWire(value: String?): AppCategory = entries.firstOrNull { it.wire == value } ?: OTHER
    }
}
