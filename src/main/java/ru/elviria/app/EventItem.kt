/*
 * Holds one city event as an immutable value: its text and category, an optional district and
 * coordinates, attached spots, links and route geometry. Null district or coordinate fields let an
 * event exist without a single fixed location, and the geometry and detour lists default to empty
 * so callers may leave them out.
 */
package ru.elviria.app

/**
 * As a data class, equality and copy cover every field, including the lists, so two events with
 * the same id but different geometry compare unequal.
 */
data class EventItem(
    val id: Int,
    val title: String,
    val summary: String,
    val category: String,
    val categoryLabel: String,
    val icon: String,
    val locationType: String,
    val districtId: Int?,
    val districtName: String?,
    val lng: Double?,
    val lat: Double?,
    val pinLng: Double?,
    val pinLat: Double?,
    val points: List<SpotItem>,
    val fromCitizen: Boolean,
    val autoPublished: Boolean = false,
    val handEdited: Boolean = false,
    val affectedRoutes: List<String>,
    val image: String,
    val hasVideo: Boolean = false,
    val happenedAt: String,
    val expiresAt: String,
    val expired: Boolean = false,
    /** "high", "med" or "" from the event's "severity"; filteredEvents ranks by it. */
    val severity: String = "",
    val links: List<LinkItem>,
    val roadLine: List<Pair<Double, Double>> = emptyList(),
    val streetSpans: List<StreetSpan> = emptyList(),
    val streetSpanLine: List<Pair<Double, Double>> = emptyList(),
    val detourLine: List<Pair<Double, Double>> = emptyList(),
    val detourRefs: List<String> = emptyList(),
    val detourRoutes: List<DetourRouteItem> = emptyList(),
)
