package ru.elviria.app

// Одна подсказка из адресного поиска: строка label + координаты lng/lat.
data class AddressSuggestion(val label: String, val lng: Double, val lat: Double)
