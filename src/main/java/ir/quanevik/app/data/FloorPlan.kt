package ir.quanevik.app.data

/** A floor plan of a listing; every field is optional. */
data class FloorPlan(val title: String?, val areaBuilt: Int?, val bedrooms: Int?, val image: String?)
