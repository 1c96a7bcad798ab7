package com.telsavio.pocptt

/** Notice row: the AMBE+2 vocoder is not offered where its patents still apply. */
internal object InfoRowsBuilder : (RowList) -> Unit {
    /**
     * Adds one fixed row whose refresh hook is the no-op, since its text never changes.
     */
    override fun invoke(rows: RowList) {
        rows.row(
            "ไม่เปิดให้ใช้ในประเทศนี้",
            subtitle = "ตัวถอด/เข้ารหัสเสียง AMBE+2 ติดสิทธิบัตรที่ยังมีผลในบางประเทศ (สหรัฐฯ ถึง พ.ค. 2028) จึงไม่เปิดให้ติดตั้งเมื่อเครื่องอยู่ในเขตนั้น\nห้อง local-DMR ยังใช้ได้ตามปกติ เพียงแต่ไม่มีเสียง",
            breakSpaces = false,
            onRefresh = InfoRowsBuilderNoOp,
        )
    }
}
