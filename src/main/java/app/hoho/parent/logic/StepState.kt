package app.hoho.parent.logic

/** 아이 타임라인 한 단계의 상태. */
enum class StepState { Done, Limited, Current, Upcoming, Failed }
