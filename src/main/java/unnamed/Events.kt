package unnamed

import android.location.Location

/** A push message's data, posted sticky when the app is opened from it. */
class PushMessageEvent(val data: Map<String, String>)

/** The trip assistant was closed. */
class AssistantClosedEvent

/** Location became available or unavailable. */
class LocationAvailabilityEvent(val availability: so0)

/** A new location of the user. */
class LocationUpdateEvent(val location: Location)

/** Activity recognition is to be given by the user. */
class ManualActivityRecognitionEvent

/** A mock location was detected. */
class MockLocationEvent

/** The trip tracker has new state to show. */
class TrackerUpdatedEvent

/** The user got on a vehicle. */
class UserInVehicleEvent

/** The user is on foot. */
class UserOnFootEvent

/** The voice guidance setting changed. */
class VolumeChangeEvent
