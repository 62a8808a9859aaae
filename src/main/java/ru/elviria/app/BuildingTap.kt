package ru.elviria.app

// Тап карты по зданию: координаты и номер дома, если он найден.
data class BuildingTap(val lng: Double, val lat: Double, val house: String?)
