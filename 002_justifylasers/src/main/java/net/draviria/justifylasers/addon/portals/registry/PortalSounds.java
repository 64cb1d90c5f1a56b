package net.draviria.justifylasers.addon.portals.registry;

import java.util.Locale;

import net.draviria.justifylasers.gel.GelAudio;
import net.draviria.justifylasers.npc.PersonalityVoices;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.portal.PortalAudio;
import net.draviria.justifylasers.turret.TurretAudio;
import net.draviria.justifylasers.turret.TurretVoices;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Registers the addon's sound events and binds them to the cues that play them. Nothing else binds
 * the cues, so without this every portal, gel and turret sound stays silent.
 */
public final class PortalSounds
{
	public static void initialize()
	{
		// Cue sounds are named after their family and cue: PortalAudio.Cue.FIRE_BLUE becomes
		// justify_portal_gun:portal_fire_blue.
		for (PortalAudio.Cue cue : PortalAudio.Cue.values())
			PortalAudio.bind(cue, sound("portal_" + cue.name().toLowerCase(Locale.ROOT)));
		for (GelAudio.Cue cue : GelAudio.Cue.values())
			GelAudio.bind(cue, sound("gel_" + cue.name().toLowerCase(Locale.ROOT)));
		for (TurretAudio.Cue cue : TurretAudio.Cue.values())
			TurretAudio.bind(cue, sound("turret_" + cue.name().toLowerCase(Locale.ROOT)));
		// Voice lines keep their own names, for example justify_portal_gun:different_turret01.
		for (int i = 0; i < TurretVoices.count(); i++)
			TurretVoices.bind(i, sound(TurretVoices.line(i).name()));
		PersonalityVoices.register();
	}

	/**
	 * The same id serves as the registry key and the event's sound location.
	 */
	private static SoundEvent sound(String name)
	{
		Identifier id = GameVersion.id("justify_portal_gun", name);
		return Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
	}

	private PortalSounds()
	{
	}
}
