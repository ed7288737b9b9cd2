package co.garlador.garlador;

/** SKELETON: filled by the recording work. */
class RecordingEvent {
}
